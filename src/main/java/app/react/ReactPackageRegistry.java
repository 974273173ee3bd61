/*
 * Supplies the fixed set of extra React packages for a bundle's React instance.
 */
package app.react;

import com.facebook.react.ReactPackage;
import com.ixlalix.operations.reactnative.nativemodule.splash.SplashScreenPackage;
import com.ixlalix.operations.reactnative.nativeui.cortex.CortexPackage;
import com.swmansion.reanimated.ReanimatedPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The React packages every bundle's React instance gets, beyond the main package and the client
 * API package that the session manager adds. Each call gives a new list the caller may extend.
 */
public class ReactPackageRegistry {

    public static List<ReactPackage> getPackages() {
        List<ReactPackage> packages = new ArrayList<>();
        // Packages are added in a fixed order, Reanimated, then Cortex, then the splash screen,
        // and the list keeps that order for the caller.
        packages.add(new ReanimatedPackage());
        packages.add(new CortexPackage());
        packages.add(new SplashScreenPackage());
        return packages;
    }
}
