// Stand-in for the uni-app SDK's container component (private SDK, not served).
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
