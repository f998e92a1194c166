/* Stand-in in stubs/: the host's package; the start runs with Robolectric's native graphics, so icons are drawn into real bitmaps and PNGs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package host;

import org.robolectric.annotation.GraphicsMode;
