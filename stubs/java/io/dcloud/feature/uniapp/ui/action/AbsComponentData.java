// Stand-in for the uni-app SDK's component data (private SDK, not served).
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
