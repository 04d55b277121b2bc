/*
 * Passes metadata loaded for one audio item on to its owner's handleMetadata.
 */
package com.ValraDex.Humood_Al_Khudher;

final class Podcast28921MetadataListener implements MetadataLoader.LoadListener {

final Podcast28921 owner;
final AudioItem item;
        
Podcast28921MetadataListener(Podcast28921 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void onMetadataLoaded(StreamMetadata metadata) {
    owner.handleMetadata(item, metadata);
}

@Override
public final void onLoadError(String error, int status) {
    // Other error statuses are ignored; only these two leave the error text on the owner.
    if (status == -3 || status == -1)
    	owner.lastBadHtml = error;
}

}
