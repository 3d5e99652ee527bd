/*
 * Declares no methods, so implementing it requires nothing.
 */
package com.syvavio.blackpink_all_wallpaper_songs;

public interface CacheStatusListener {
}
