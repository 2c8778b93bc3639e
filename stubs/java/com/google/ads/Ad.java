/* Stand-in for the old AdMob SDK (com.google.ads), an ad service that is not rebuilt here. */
package com.google.ads;

/** Something that shows ads. */
public interface Ad {
}
