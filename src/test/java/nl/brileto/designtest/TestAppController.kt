/*
 * Runs SoLoader.setInTestMode before super.onCreate, so the app's own start already finds SoLoader
 * in test mode.
 */
package nl.brileto.designtest

import com.facebook.soloader.SoLoader

/**
 * The application under Robolectric (robolectric.properties names it): the JVM host gives the app no
 * native library folder, so Fresco's SoLoader is put in its test mode before the app starts.
 */
class TestAppController : AppController() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
    }
}
