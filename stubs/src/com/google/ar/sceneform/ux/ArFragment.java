// Stand-in for Sceneform UX's ArFragment (com.google.ar.sceneform.ux:sceneform-ux, not served): the
// AR fragment placed in layouts; see BaseArFragment for what it does and its host hooks
// (detectPlane, deliverPlaneTap).
package com.google.ar.sceneform.ux;

public class ArFragment extends BaseArFragment {
    public ArFragment() {
    }
}
