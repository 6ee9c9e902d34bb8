// Stand-in for esafirm imagepicker's ReturnMode (the library is not served here). The stand-in
// picker always returns the picked image at once, which is what ALL asks for.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    NONE, ALL
}
