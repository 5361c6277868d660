// Stand-in for the app author's private helper library de.bjornson.custom (not served):
// LoadCallback, told whether a load (DetailImageView's images) succeeded.
package de.bjornson.custom.callbacks;

public interface LoadCallback {

    void onSuccess();

    void onError();
}
