package com.weldavia.familydevlive;

final class Audioplayer_1588181902_8f2d0163e3$17 implements TrackInfoCallback {
    final Audioplayer_1588181902_8f2d0163e3 owner;
    final AudioItem item;

    Audioplayer_1588181902_8f2d0163e3$17(Audioplayer_1588181902_8f2d0163e3 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1588181902_8f2d0163e3.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        // The comment is always cleared, because trackInfo never supplies one.
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1588181902_8f2d0163e3.access$5100(this.owner);

        this.owner.showingTrackInfo = true;
        Audioplayer_1588181902_8f2d0163e3.access$5500(this.owner);

        this.owner.showDialog(2);
    }
}
