// Stand-in for the EvlaRia core plug-in's client of the EvlaRia web service: the service is a
// folder of build files, <CODE>.json each.
package net.evlaria.core.http;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public final class ApiClient {
    private final Path builds;

    public ApiClient(Path builds) {
        this.builds = builds;
    }

    /** 6 to 12 characters A-Z, 0-9. */
    public static boolean isShareCode(String code) {
        return code != null && code.matches("[A-Z0-9]{6,12}");
    }

    /** The build's JSON; a missing build fails with ApiException(404). */
    public CompletableFuture<String> fetchBuildJson(String code) {
        if (!isShareCode(code)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("not a share code: " + code));
        }
        try {
            return CompletableFuture.completedFuture(Files.readString(builds.resolve(code + ".json")));
        } catch (NoSuchFileException e) {
            return CompletableFuture.failedFuture(new ApiException(404));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(new ApiException(500));
        }
    }
}
