package com.dorbefen.locationmanager;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack of the service's Volley queue.
 */
class ServiceHttpStack extends HurlStack {
    ServiceHttpStack(BackgroundGeolocationService service) {
        super();
    }
}
