// Stand-in for esafirm imagepicker's image-loading callback (features.common.b; the library is not
// served here), which features.t.b's loadDeviceImages reports to.
package com.esafirm.imagepicker.features.common;

import com.esafirm.imagepicker.model.Folder;
import com.esafirm.imagepicker.model.Image;

import java.util.List;

public interface b {
    void onImageLoaded(List<Image> images, List<Folder> folders);

    void onFailed(Throwable throwable);
}
