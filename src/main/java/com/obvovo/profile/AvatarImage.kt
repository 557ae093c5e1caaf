/*
 * Turns raw image bytes into a square JPEG of fixed edge length. decode shrinks large images while
 * decoding. squareCropJpeg then cuts the centred square on the short edge, scales it to size and
 * compresses it. Each failing step yields null instead of throwing, and bitmaps other than the
 * result bytes are recycled once compression ends.
 */
package com.obvovo.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * 头像本地图像的正方形裁剪 + JPEG 压缩：
 * center-crop 短边取中心正方形，缩放到 [SIZE]，按 [QUALITY] 重编码为 JPEG。
 */
object AvatarImage {

    private const val TAG = "AvatarImage"
    const val SIZE = 512
    private const val QUALITY = 88

    /**
     * 中心裁剪为正方形并重编码为 JPEG。解码、裁剪、缩放或压缩失败时返回 null。
     */
    fun squareCropJpeg(bytes: ByteArray, size: Int = SIZE): ByteArray? {
        val source = decode(bytes, size) ?: return null
        val edge = minOf(source.width, source.height)
        if (edge <= 0) return null
        // Example: a 4000×3000 source gives edge 3000, left 500 and top 0.
        val left = (source.width - edge) / 2
        val top = (source.height - edge) / 2
        // 裁剪或缩放失败时视为照片无效，返回 null。
        val cropped = runCatching {
            Bitmap.createBitmap(source, left, top, edge, edge)
        }.getOrNull() ?: return null
        // When the crop already has the target edge, scaling is skipped and cropped and scaled are
        // the same bitmap.
        val scaled = if (cropped.width == size) cropped
            else runCatching {
                Bitmap.createScaledBitmap(cropped, size, size, true)
            }.getOrNull() ?: return null
        val out = ByteArrayOutputStream()
        val ok = runCatching {
            scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        }.getOrDefault(false)
        val result = if (ok) out.toByteArray() else null
        // Identity checks keep one bitmap from being recycled twice, since createBitmap may return
        // the source itself when the crop covers it whole.
        if (scaled !== source) scaled.recycle()
        if (cropped !== source && cropped !== scaled) cropped.recycle()
        source.recycle()
        return result
    }

    /**
     * 带采样解码，避免大图以全分辨率解码。
     * API 28+ 用 [ImageDecoder] 自带下采样；更早版本用两遍
     * [android.graphics.BitmapFactory.decodeByteArray] + `inSampleSize`。
     * 任何失败都记录日志并返回 null。
     */
    private fun decode(bytes: ByteArray, targetSize: Int): Bitmap? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = false
                val shortEdge = minOf(info.size.width, info.size.height).coerceAtLeast(1)
                if (shortEdge > targetSize) {
                    // The integer ratio is only a request. For example, a short edge of 3000 with
                    // target 512 asks for sample size 5.
                    decoder.setTargetSampleSize(shortEdge / targetSize)
                }
            }
        } else {
            // 先读尺寸，再按 2 的幂采样，使短边不超过目标的 2 倍。
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // If bounds decoding fails, the dimensions are not positive. The floor of 1 then keeps
            // sample at 1.
            val shortEdge = minOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
            // Example: with short edge 4000 and target 512, sample goes 1, 2, 4 and stops when
            // 4000/4 = 1000 is no longer above 1024.
            while (shortEdge / sample > targetSize * 2) sample *= 2
            BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }
    }.getOrElse {
        // Logging and returning null makes a decode failure look the same to the caller as a crop
        // or compress failure.
        Log.w(TAG, "解码头像失败: ${it.message}")
        null
    }
}
