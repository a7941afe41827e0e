// Stand-in for the Sjm ad SDK (ad service, not rebuilt): see README, "stubs/". It shows no ads.
package com.sjm.sjmsdk.ad;

public class SjmAdError {
}
