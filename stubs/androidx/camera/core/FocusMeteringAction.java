// Stand-in for CameraX's FocusMeteringAction (androidx.camera.core): focus and metering at one point.
package androidx.camera.core;

public class FocusMeteringAction {
    private final MeteringPoint point;

    private FocusMeteringAction(MeteringPoint point) {
        this.point = point;
    }

    public MeteringPoint getMeteringPoint() {
        return point;
    }

    public static class Builder {
        private final MeteringPoint point;

        /**
         * Takes one point, with no mode flags or auto-cancel, unlike CameraX's builder.
         */
        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point);
        }
    }
}
