/*
 * Reads the build's channel name and its launcher server addresses from the application's manifest
 * meta-data. Each value sits under a key made of the fixed prefix and a suffix such as CHANNEL or
 * PATCH_LIST, and LauncherApi puts api in front of every request path.
 */
package eu.ralvoto.korangar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** The build's channel and the addresses of its launcher server, from the manifest's meta-data. */
final class Channel {
    private static final String META = "eu.ralvoto.korangar.";

    final String name;
    final String api;
    final String catalogBase;
    final String patchList;
    final String patchData;

    Channel(String name, String api, String catalogBase, String patchList, String patchData) {
        this.name = name;
        this.api = api;
        this.catalogBase = catalogBase;
        this.patchList = patchList;
        this.patchData = patchData;
    }

    static Channel of(Context context) {
        Bundle meta;
        try {
            meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        // An application without any meta-data has a null bundle; an empty one makes every field
        // the empty string instead of failing.
        if (meta == null) {
            meta = new Bundle();
        }
        return new Channel(meta.getString(META + "CHANNEL", ""), meta.getString(META + "API", ""),
                meta.getString(META + "CATALOG", ""), meta.getString(META + "PATCH_LIST", ""),
                meta.getString(META + "PATCH_DATA", ""));
    }
}
