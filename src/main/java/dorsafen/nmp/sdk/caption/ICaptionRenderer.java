package dorsafen.nmp.sdk.caption;

import dorsafen.nmp.sdk.NMPTimedText;

/**
 * A view that draws captions (text or image) over the video.
 */
public interface ICaptionRenderer {

    void pause();

    void start();

    void clean();

    void setData(NMPTimedText data);

    void setVideoDisplayArea(int x, int y, int width, int height);
}
