package com.bellaro.elephantsoundsringtones;

/**
 * Fallback that shows dialog 2 with only title and filename filled in.
 */
final class Audioplayer_1585683454_f418daaf93$18 implements Runnable
{
    final Audioplayer_1585683454_f418daaf93 player;
    final AudioItem item;
    
    Audioplayer_1585683454_f418daaf93$18(final Audioplayer_1585683454_f418daaf93 audioplayer, final AudioItem item) {
        super();
        this.player = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1585683454_f418daaf93.access$5300(this.player);
        // Runs before the fields are set, whereas the details callback runs it after access$5100.
        Audioplayer_1585683454_f418daaf93.access$5500(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoFilename = this.item.filename;
        Audioplayer_1585683454_f418daaf93.access$5100(this.player);
        this.player.infoDialogShown = true;
        this.player.showDialog(2);
    }
}
