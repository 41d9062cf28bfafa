// Plain stand-in for the ad network's adapter class, which names whose extras a request carries.
package com.google.ads.mediation.admob

class AdMobAdapter
