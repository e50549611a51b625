/*
 * Lists the six Expo unimodule packages the app registers: constants, file system, image loading,
 * local authentication, network and permissions.
 */
package com.pelberex.app.generated;

import expo.modules.constants.ConstantsPackage;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.imageloader.ImageLoaderPackage;
import expo.modules.localauthentication.LocalAuthenticationPackage;
import expo.modules.network.NetworkPackage;
import expo.modules.permissions.PermissionsPackage;

import java.util.Arrays;
import java.util.List;

public class BasePackageList {
  public List<org.unimodules.core.interfaces.Package> getPackageList() {
    // Each call builds new package instances; Arrays.asList gives a fixed-size list, so entries
    // cannot be added or removed.
    return Arrays.<org.unimodules.core.interfaces.Package>asList(
        new ConstantsPackage(),
        new FileSystemPackage(),
        new ImageLoaderPackage(),
        new LocalAuthenticationPackage(),
        new NetworkPackage(),
        new PermissionsPackage()
    );
  }
}
