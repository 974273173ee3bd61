// Stand-in for CameraX's UseCaseGroup (androidx.camera.core): use cases bound together with one viewport.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public class UseCaseGroup {
    private final List<UseCase> useCases;
    private final ViewPort viewPort;

    private UseCaseGroup(List<UseCase> useCases, ViewPort viewPort) {
        this.useCases = useCases;
        this.viewPort = viewPort;
    }

    public List<UseCase> getUseCases() {
        return useCases;
    }

    public ViewPort getViewPort() {
        return viewPort;
    }

    public static class Builder {
        private final List<UseCase> useCases = new ArrayList<>();
        private ViewPort viewPort;

        public Builder addUseCase(UseCase useCase) {
            useCases.add(useCase);
            return this;
        }

        public Builder setViewPort(ViewPort viewPort) {
            this.viewPort = viewPort;
            return this;
        }

        public UseCaseGroup build() {
            // Builds even with no use cases, where CameraX throws IllegalArgumentException.
            return new UseCaseGroup(useCases, viewPort);
        }
    }
}
