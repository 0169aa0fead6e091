// Stand-in for android.support.v4.app.Fragment (Android support library v4), which no reachable
// registry serves. The platform Fragment has every member the code uses; hosts attach it through
// getFragmentManager().
package android.support.v4.app;

public class Fragment extends android.app.Fragment {}
