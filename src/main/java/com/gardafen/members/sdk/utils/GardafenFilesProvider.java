package com.gardafen.members.sdk.utils;

import androidx.core.content.FileProvider;

/**
 * A distinct subclass so it can be declared as its own provider.
 */
public final class GardafenFilesProvider extends FileProvider {
    // Does nothing, just extends FileProvider
}
