// Stand-in for Facebook Audience Network (not served by any registry): an ad.
package com.facebook.ads;

public interface Ad {
}
