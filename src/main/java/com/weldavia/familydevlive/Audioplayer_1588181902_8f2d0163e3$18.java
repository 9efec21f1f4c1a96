package com.weldavia.familydevlive;

final class Audioplayer_1588181902_8f2d0163e3$18 implements Runnable {
    final Audioplayer_1588181902_8f2d0163e3 owner;
    final AudioItem item;

    Audioplayer_1588181902_8f2d0163e3$18(Audioplayer_1588181902_8f2d0163e3 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1588181902_8f2d0163e3.access$5300(this.owner);
        Audioplayer_1588181902_8f2d0163e3.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1588181902_8f2d0163e3.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
