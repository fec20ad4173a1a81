/*
 * Checks ImageHandleModule's outlining of bitmaps and SVG against images drawn in the test with
 * known shapes. Each result map must report success. outlines splits its svg_path at every M into
 * one list of numbers per subpath, with x at even and y at odd positions, so tests can count
 * subpaths and read their extents. Options control whether holes are kept, how far outlines are
 * offset, and the blur. Failing inputs must resolve with success false and a fixed error text.
 */
package com.talterel.laserEngraving

import com.facebook.react.bridge.ReadableMap
import com.talterel.laserEngraving.modules.ImageHandleModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ImageHandleTest {
  private val imageHandle = ReactHost().module<ImageHandleModule>()

  /** A square at 5..19, a ring at 30..54 x 5..34 with its hole at 38..46 x 13..26, and a one-pixel speck. */
  private fun shapes(format: String): String {
    val image = BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until 40) for (x in 0 until 60) {
      val square = x in 5..19 && y in 5..19
      val ring = x in 30..54 && y in 5..34 && !(x in 38..46 && y in 13..26)
      // Black marks foreground on a white ground. The single black pixel at 2,37 appears in
      // neither expected count, so it is not outlined.
      image.setRGB(x, y, if (square || ring || (x == 2 && y == 37)) 0x000000 else 0xFFFFFF)
    }
    // The same drawing encoded as PNG or JPEG, returned as bare base64 with no data URL prefix.
    val bytes = ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
    return Base64.getEncoder().encodeToString(bytes)
  }

  /**
   * The same square and ring as shapes. The even-odd rule makes the inner rectangle, 38 to 47 by
   * 13 to 27, the hole, matching pixels 38..46 by 13..26.
   */
  private val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="60" height="40">
    <rect x="5" y="5" width="15" height="15" fill="black"/>
    <path fill-rule="evenodd" fill="black" d="M30 5 H55 V35 H30 Z M38 13 V27 H47 V13 Z"/></svg>"""

  /**
   * offset reaches the module as a double through jsMap, and blur_sigma 0 is passed so the edge
   * checks are made with no blur.
   */
  private fun options(keepHoles: Boolean, offset: Int = 0) =
    jsMap("keep_internal_contours" to keepHoles, "offset" to offset, "blur_sigma" to 0.0)

  private fun result(promise: TestPromise) = promise.value as ReadableMap

  /**
   * The whole result map becomes the failure message. Numbers are pulled out by a regex, so other
   * command letters are ignored: "M5 5 L20 5" becomes the one list 5, 5, 20, 5.
   */
  private fun outlines(map: ReadableMap): List<List<Double>> {
    assertEquals(map.toHashMap().toString(), true, map.getBoolean("success"))
    return map.getString("svg_path")!!.split("M").filter { it.isNotBlank() }.map { part ->
      Regex("-?[0-9.]+").findAll(part).map { it.value.toDouble() }.toList()
    }
  }

  @Test
  fun bitmapOutlinesKeepHolesOnlyWhenAsked() {
    val png = shapes("png")
    // Without holes the square and the ring's outside give two outlines; keeping holes adds the
    // ring's hole as a third. The second call also shows that a data URL prefix is accepted.
    val outer = outlines(result(call { imageHandle.processImageBitmap(png, options(false), it) }))
    val all = outlines(result(call { imageHandle.processImageBitmap("data:image/png;base64,$png", options(true), it) }))
    assertEquals(2, outer.size)
    assertEquals(3, all.size)
    assertTrue(all.flatten().all { it in 0.0..60.0 })
    // The smallest x over all outlines is the square's left edge, 5.
    assertEquals(5.0, outer.minOf { part -> part.filterIndexed { i, _ -> i % 2 == 0 }.min() }, 0.01)

    // An offset of 2 grows outlines outward, moving that edge to about 5 - 2 = 3.
    val grown = outlines(result(call { imageHandle.processImageBitmap(png, options(false, offset = 2), it) }))
    assertEquals(3.0, grown.minOf { part -> part.filterIndexed { i, _ -> i % 2 == 0 }.min() }, 0.5)
    // JPEG input with null options still gives the two outer outlines, so holes are left out when
    // no options are given.
    assertEquals(2, outlines(result(call { imageHandle.processImageBitmap(shapes("jpeg"), null, it) })).size)
  }

  @Test
  fun svgContentIsRenderedThenOutlined() {
    assertEquals(2, outlines(result(call { imageHandle.processSvgContent(svg, options(false), it) })).size)
    assertEquals(3, outlines(result(call { imageHandle.processSvgContent(svg, options(true), it) })).size)
  }

  @Test
  fun svgContentWithNoPixelSizeIsOutlinedWhereItIsDrawn() {
    val rect = """<rect x="12" y="8" width="30" height="20"/></svg>"""
    for (head in listOf("""<svg xmlns="http://www.w3.org/2000/svg">""", """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 90 50">""")) {
      val points = outlines(result(call { imageHandle.processSvgContent(head + rect, options(false), it) })).single()
      val xs = points.filterIndexed { i, _ -> i % 2 == 0 }
      val ys = points.filterIndexed { i, _ -> i % 2 == 1 }
      assertEquals(listOf(12.0, 8.0, 42.0, 28.0), listOf(xs.min(), ys.min(), xs.max(), ys.max()).map { Math.round(it).toDouble() })
    }
  }

  @Test
  fun inputThatCannotBeOutlinedGivesItsError() {
    fun error(promise: TestPromise) = result(promise).let { assertEquals(false, it.getBoolean("success")); it.getString("error")!! }
    val blank = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()

    assertEquals("bitmap base64 is empty", error(call { imageHandle.processImageBitmap("  ", null, it) }))
    assertTrue(error(call { imageHandle.processImageBitmap("AAAAA", null, it) }).startsWith("invalid bitmap base64"))
    assertEquals("bitmap data is empty", error(call { imageHandle.processImageBitmap("@@@", null, it) }))
    assertEquals("image has no foreground", error(call { imageHandle.processImageBitmap(Base64.getEncoder().encodeToString(blank), null, it) }))
    assertEquals("bitmap data is not a PNG or JPEG image", error(call { imageHandle.processImageBitmap("aGVsbG8=", null, it) }))
    assertEquals("svg content is empty", error(call { imageHandle.processSvgContent("", null, it) }))
    assertEquals("svg content cannot be rendered", error(call { imageHandle.processSvgContent("<svg", null, it) }))
  }
}
