/*
 * Gets the app's Glide singleton and reads its private decode format, checking that the
 * configuration Glide applies for this app sets ARGB_8888.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideStartedFromTheManifestDecodesArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Glide glide = Glide.get(context);
        // getDecodeFormat is not public, so it is reached through reflection.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
