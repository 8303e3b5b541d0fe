/*
 * Callback for ImageLoader. After a download it runs on the main thread and may receive null.
 */
package com.ralrorio.baseproject.app.content;

import android.graphics.Bitmap;

public interface ImageLoaderListener
{
    void onImageLoaded(Bitmap bitmap);

}
