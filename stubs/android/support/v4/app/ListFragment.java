package android.support.v4.app;

/**
 * Stand-in for the support library's ListFragment, which is served only as an AAR that Maven puts
 * on no class path. The framework's {@link android.app.ListFragment} does the work, so hosts use
 * getFragmentManager().
 */
public class ListFragment extends android.app.ListFragment {
}
