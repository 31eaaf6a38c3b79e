/*
 * Base of the tests that need photos: installs the provider stand-in, then launches Main as the
 * app does.
 */
package app.alrotia.pilot;

import org.junit.Before;

abstract class Launched {
    Store store;
    Main main;

    @Before public void launch() throws Exception {
        store = Store.install();
        main = Ui.launch();
    }
}
