/*
 * Picks video recording settings (size, bit rate, frame rate) from the device's camcorder profiles
 * and the current screen. getRecorderProfile tries the quality levels in allProfiles from highest
 * to lowest and takes the first the device provides under the caller's cap, falling back to the
 * low-quality profile. It then sets the output size from the screen and the profile.
 * getPreferredBitRate places the bit rate inside a fixed range for that quality. If no profile can
 * be read, screen-sized defaults are used.
 */
package com.priterex.replaykit.datatypes;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.util.Log;
import android.util.Range;

import com.priterex.replaykit.utils.Helper;

import java.util.HashMap;
import java.util.Map;

public class RecorderProfile {

    public int width;
    public int height;
    public int videoBitRate;
    public int videoFrameRate;

    /**
     * The CamcorderProfile quality constant the settings came from, or -1 when built from
     * defaults.
     */
    public int profileQuality;

    /**
     * Listed highest quality first, because getRecorderProfile stops at the first one the device
     * returns.
     */
    public final static int[] allProfiles = {
            CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P,
    };

    // Bit rate range mapping for camcorder profiles with standard bit rate settings.
    private static final Map<Integer, Range<Integer>> bitRateMapping = new HashMap<>();

    static {

        // Ranges are in bits per second and are indexed by the profile's quality field; a quality
        // not listed here keeps the device's own bit rate.
        bitRateMapping.put(CamcorderProfile.QUALITY_1080P, new Range<>(4000000,8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_720P, new Range<>(1500000,4000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_480P, new Range<>(1200000,1500000));
        bitRateMapping.put(CamcorderProfile.QUALITY_LOW, new Range<>(400000,1000000));
    }

    /**
     * The maxSupportedProfile cap is compared as a plain int against the quality constants. A
     * negative bitRateBoostFactor keeps the device bit rate; otherwise it picks a point in the
     * range for that quality. Any exception while reading profiles leaves camcorderProfile null,
     * which leads to the default branch below.
     */
    public static RecorderProfile getRecorderProfile(Context context, int maxSupportedProfile, float bitRateBoostFactor)
    {
        CamcorderProfile camcorderProfile = null;
        try
        {
            for (int supportedProfile : allProfiles)
            {
                if(supportedProfile <= maxSupportedProfile)
                {
                    camcorderProfile = CamcorderProfile.get(supportedProfile);
                    if(camcorderProfile != null)
                    {
                        break;
                    }
                }
            }

            if(camcorderProfile == null)
            {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }

        }
        catch (Exception e)
        {
            // camcorderProfile is still null here if the throw came before any assignment, so the
            // else branch further down supplies defaults.
            Log.e("RecorderProfile","Error fetching Camcorder profile : "+e.getMessage());
        }

        RecorderProfile recorderProfile = new RecorderProfile();
        Point screenSize = Helper.getRawScreenSize(context); // TODO do we need to consider System UI visibility ?
        boolean isLandscape = Helper.isLandscape(context);

        if (camcorderProfile != null)
        {

            Log.d("RecorderProfile", "Bit rate : "+camcorderProfile.audioBitRate+" Sample Rate : "+camcorderProfile.audioSampleRate+" Channels : "+camcorderProfile.audioChannels);

            // Camcorder frames are stored landscape, so width and height are swapped when the
            // screen is portrait.
            int recorderVideoWidth = isLandscape?  camcorderProfile.videoFrameWidth: camcorderProfile.videoFrameHeight;

            int recorderVideoHeight = isLandscape?  camcorderProfile.videoFrameHeight:camcorderProfile.videoFrameWidth;

            // Check if device video profile is in same range as our raw screen size , as it may have rounded size.
            if (recorderVideoWidth >= screenSize.x && recorderVideoHeight >= screenSize.y) {
                // The exact screen size is used only when the profile is at least as large on both
                // axes. For example, a 1920x1080 profile on a 1080x2340 portrait screen becomes
                // 1080x1920; 1920 is less than 2340, so the profile size 1080x1920 is used.
                recorderProfile.width = screenSize.x;
                recorderProfile.height = screenSize.y;
                Log.d("RecorderProfile","raw screen size x: " + screenSize.x + " y: " + screenSize.y);
            } else {
                recorderProfile.width = recorderVideoWidth;
                recorderProfile.height = recorderVideoHeight;
                Log.d("RecorderProfile","camcoder x: " + recorderVideoWidth + " y: " + recorderVideoHeight);
            }

            recorderProfile.videoBitRate = RecorderProfile.getPreferredBitRate(camcorderProfile.quality,camcorderProfile.videoBitRate,bitRateBoostFactor);
            recorderProfile.videoFrameRate = camcorderProfile.videoFrameRate;
            recorderProfile.profileQuality = camcorderProfile.quality;
        }
        else
        {
            Log.e("RecorderProfile","Didn't find any camcorder profiles. Setting default settings");

            // These defaults are 4 Mbps and 30 fps at full screen size, marked by profileQuality
            // -1.
            recorderProfile.width = screenSize.x;
            recorderProfile.height = screenSize.y;
            recorderProfile.videoBitRate = 4000000;
            recorderProfile.videoFrameRate = 30;
            recorderProfile.profileQuality = -1;
        }

        return recorderProfile;
    }

    /**
     * Result is never above the device's rate, since Math.min caps it there.
     */
    private static int getPreferredBitRate(int quality, int deviceSpecificBitRate, float bitRateBoostFactor)
    {
        // If bit rate factor is negative, we use the device specific bit rate.
        if(bitRateBoostFactor < 0)
        {
            return deviceSpecificBitRate;
        }

        Range<Integer> bitRateRange = bitRateMapping.get(quality);

        if(bitRateRange == null) {
            return deviceSpecificBitRate;
        }

        // Example for 720P with factor 0.5: range 1,500,000 to 4,000,000, so 1,500,000 +
        // 2,500,000*0.5 = 2,750,000. Against a device rate of 12,000,000 this returns 2,750,000. A
        // factor of 0 gives the lower bound.
        int possibleRange = bitRateRange.getUpper() - bitRateRange.getLower();
        int preferredBitRate = (int)(bitRateRange.getLower() + possibleRange*bitRateBoostFactor);
        return Math.min(preferredBitRate, deviceSpecificBitRate);
    }


    @Override
    public String toString() {

        return "Width : "+width+" Height : "+height+" Bitrate : "+videoBitRate+" FrameRate : "+videoFrameRate;
    }
}
