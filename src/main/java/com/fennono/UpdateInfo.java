/*
 * Version record from /version.php, filled field by field by Updater.check.
 */
package com.fennono;

class UpdateInfo {
    String version, url, mirror, md5, note;
    int code, publishedAt;
    long size;
    boolean force;
}
