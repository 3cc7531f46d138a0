package nz.co.meldavia.android.service;

/**
 * A process that can be asked whether it has been stopped, so long running work can end early.
 */
public interface JSAStoppableProcess {

    /**
     * @return true once the process has been stopped
     */
    boolean isStopped();
}
