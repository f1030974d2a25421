package com.bellaro.elephantsoundsringtones;

/**
 * Download listener tied to one player and one item.
 */
final class Audioplayer_1585683454_f418daaf93$16 implements MediaDownloader.DownloadListener
{
    final Audioplayer_1585683454_f418daaf93 player;
    final AudioItem item;
    
    Audioplayer_1585683454_f418daaf93$16(final Audioplayer_1585683454_f418daaf93 audioplayer, final AudioItem item) {
        super();
        this.player = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onComplete(final MediaResult mediaResult) {
        // Passes the completed result on together with the item this listener was created for.
        Audioplayer_1585683454_f418daaf93.access$3300(this.player, this.item, mediaResult);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 record the message. Every other status code is ignored.
        if (code == -3 || code == -1) {
            this.player.errorMessage = message;
        }
    }
}
