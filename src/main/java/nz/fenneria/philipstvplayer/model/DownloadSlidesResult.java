/*
 * Three lists, each starting empty, that record slide folder names to delete and the ids of
 * downloaded and updated slides.
 */
package nz.fenneria.philipstvplayer.model;

import java.util.ArrayList;

public class DownloadSlidesResult {

    public ArrayList<String> slideFoldersToDelete = new ArrayList<>();
    public ArrayList<Integer> downloadedSlideIds = new ArrayList<>();
    public ArrayList<Integer> updatedSlideIds = new ArrayList<>();                 // Modified slides
}
