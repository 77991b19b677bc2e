// Stand-in for the maker's caddy library (com.calvatro.architecture.caddy.common.utils
// .ProjectUtil): the name of the running project; not the real library.
package com.calvatro.architecture.caddy.common.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 工程信息.
 */
public final class ProjectUtil {

    private ProjectUtil() {
    }

    /**
     * The project name: the System property project.name, else spring.application.name, else the
     * name of the working directory the process was started in.
     */
    public static String getProjectName() {
        String name = System.getProperty("project.name");
        if (isBlank(name)) {
            name = System.getProperty("spring.application.name");
        }
        if (isBlank(name)) {
            Path dir = Paths.get(System.getProperty("user.dir", "")).toAbsolutePath().getFileName();
            name = dir == null ? null : dir.toString();
        }
        return name;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
