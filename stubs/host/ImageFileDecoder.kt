// Stand-in of the device's image decoder for files, which Robolectric's default (legacy) graphics
// only half give: there, decoding a file's bounds reports no MIME type. This shadow of BitmapFactory
// reads a file's size and format with the JVM's ImageIO, as the device's decoder reports them, and
// hands every other decode to Robolectric's own shadow. Tests register it with
// @Config(shadows = [ImageFileDecoder::class]).
package com.telvania.chat.stub.host

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.TypedValue
import java.io.File
import java.io.FileDescriptor
import java.io.InputStream
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BitmapFactory::class)
class ImageFileDecoder {
    companion object {
        /** The bitmap of an image file, or null (and only the bounds) with inJustDecodeBounds. */
        @JvmStatic
        @Implementation
        fun decodeFile(pathName: String?, options: BitmapFactory.Options?): Bitmap? {
            val stream = pathName?.let(::File)?.takeIf(File::isFile)?.let(ImageIO::createImageInputStream) ?: return null
            return stream.use {
                val reader = ImageIO.getImageReaders(it).asSequence().firstOrNull() ?: return null
                try {
                    reader.input = it
                    // inSampleSize is ignored here, so outWidth and outHeight are always the full
                    // size. BitmapFactory instead reports the subsampled size.
                    val width = reader.getWidth(0)
                    val height = reader.getHeight(0)
                    options?.outWidth = width
                    options?.outHeight = height
                    options?.outMimeType = "image/" + reader.formatName.lowercase()
                    // Unlike BitmapFactory, this stub returns a blank ARGB_8888 bitmap of the
                    // image's size, not the file's pixels, and it ignores inPreferredConfig.
                    if (options?.inJustDecodeBounds == true) null else Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                } finally {
                    reader.dispose()
                }
            }
        }

        @JvmStatic
        @Implementation
        fun decodeFile(pathName: String?): Bitmap? = decodeFile(pathName, null)

        @JvmStatic
        @Implementation
        fun decodeStream(stream: InputStream?): Bitmap? = robolectric("decodeStream", InputStream::class.java to stream)

        @JvmStatic
        @Implementation
        fun decodeStream(stream: InputStream?, padding: Rect?, options: BitmapFactory.Options?): Bitmap? = robolectric(
            "decodeStream", InputStream::class.java to stream, Rect::class.java to padding, BitmapFactory.Options::class.java to options,
        )

        @JvmStatic
        @Implementation
        fun decodeFileDescriptor(fd: FileDescriptor?, padding: Rect?, options: BitmapFactory.Options?): Bitmap? = robolectric(
            "decodeFileDescriptor", FileDescriptor::class.java to fd, Rect::class.java to padding, BitmapFactory.Options::class.java to options,
        )

        @JvmStatic
        @Implementation
        fun decodeByteArray(data: ByteArray?, offset: Int, length: Int): Bitmap? = robolectric(
            "decodeByteArray", ByteArray::class.java to data, Int::class.javaPrimitiveType!! to offset, Int::class.javaPrimitiveType!! to length,
        )

        @JvmStatic
        @Implementation
        fun decodeByteArray(data: ByteArray?, offset: Int, length: Int, options: BitmapFactory.Options?): Bitmap? = robolectric(
            "decodeByteArray", ByteArray::class.java to data, Int::class.javaPrimitiveType!! to offset, Int::class.javaPrimitiveType!! to length,
            BitmapFactory.Options::class.java to options,
        )

        @JvmStatic
        @Implementation
        fun decodeResource(res: Resources?, id: Int, options: BitmapFactory.Options?): Bitmap? = robolectric(
            "decodeResource", Resources::class.java to res, Int::class.javaPrimitiveType!! to id, BitmapFactory.Options::class.java to options,
        )

        @JvmStatic
        @Implementation
        fun decodeResourceStream(res: Resources?, value: TypedValue?, stream: InputStream?, padding: Rect?, options: BitmapFactory.Options?): Bitmap? =
            robolectric(
                "decodeResourceStream", Resources::class.java to res, TypedValue::class.java to value, InputStream::class.java to stream,
                Rect::class.java to padding, BitmapFactory.Options::class.java to options,
            )

        private fun robolectric(name: String, vararg arguments: Pair<Class<*>, Any?>): Bitmap? = ReflectionHelpers.callStaticMethod(
            ShadowBitmapFactory::class.java, name, *arguments.map { (type, value) -> ClassParameter.from(type, value) }.toTypedArray(),
        )
    }
}
