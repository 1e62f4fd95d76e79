/*
 * Abstract factory whose subclasses map an album name to a storage directory.
 */
package com.drarodex.myworktime.utils;

import java.io.File;

public abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
