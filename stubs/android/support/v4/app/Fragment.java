package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment, which is served only as an AAR that Maven puts on
 * no class path. The framework's {@link android.app.Fragment} does the work, so hosts use
 * getFragmentManager().
 */
public class Fragment extends android.app.Fragment {
}
