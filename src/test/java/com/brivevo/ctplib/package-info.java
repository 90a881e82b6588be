/** Every test runs in one Robolectric sandbox, with real graphics: the replacement server it starts is one per JVM. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.brivevo.ctplib;

import org.robolectric.annotation.GraphicsMode;
