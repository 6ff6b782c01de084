package com.mopub.superad;

/** One native ad of a chain: when it fails to load, it loads the next one. */
public interface INativeAd {
    void setNextAd(INativeAd nextAd);

    void load();
}
