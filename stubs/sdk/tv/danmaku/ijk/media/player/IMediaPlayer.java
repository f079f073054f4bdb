// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer (not served by any registry):
// the app uses it only as the parameter type of OnPreparedListener.onPrepared.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
}
