/*
 * Host fix for the engine stand-in: Robolectric's ParcelFileDescriptor cannot detach its descriptor
 * on SDK 35, so detachFd hands over the open file's descriptor number, which the engine reads.
 */
package pdfengine;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
