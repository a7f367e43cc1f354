package com.evvovia.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileHelper {

    /**
     * @return the whole content of the file
     */
    public static byte[] readFileContents(File p_File) throws IOException {
        return Files.readAllBytes(p_File.toPath());
    }
}
