/*
 * Puts compiled class bytes straight into the shared CoverageTransformer.MAP_CLASS and runs
 * CoverageHandler.coverageHandler on a fresh ResponseDTO. It then reads the DTO back through JSON
 * as plain maps, so the assertions use the serialized names element, kind and lines.
 */
package com.lanvonix.core.handle;

import com.lanvonix.core.model.ResponseDTO;
import lanvonix.google.code.gson.Gson;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CoverageHandlerTest {

    private static final String FILE = "com/lanvonix/core/model/ResponseDTO.java";

    @AfterEach
    void forget() {
        CoverageTransformer.MAP_CLASS.clear();
    }

    /** ResponseDTO.java holds ResponseDTO and FuzzException, which has two constructors. */
    @Test
    void keepsEveryConstructorAndEveryClassOfASourceFile() throws Exception {
        put("com/lanvonix/core/model/ResponseDTO");
        put("com/lanvonix/core/model/ResponseDTO$FuzzException");
        ResponseDTO dto = new ResponseDTO();
        CoverageHandler.coverageHandler(dto);
        List<?> coverages = (List<?>) new Gson().fromJson(new Gson().toJson(dto), Map.class).get("coverages");

        // Each of the nested class's two constructors must give its own entry, whose element is
        // the file path, the class name and then <init>.
        assertEquals(2, coverages.stream().map(c -> (String) ((Map<?, ?>) c).get("element"))
                .filter(e -> e.startsWith(FILE + "/ResponseDTO$FuzzException/<init>")).count());
        double classLines = coverages.stream().map(c -> (Map<?, ?>) c).filter(c -> "class".equals(c.get("kind")))
                .mapToDouble(CoverageHandlerTest::totalLines).sum();
        double fileLines = coverages.stream().map(c -> (Map<?, ?>) c)
                .filter(c -> "file".equals(c.get("kind")) && FILE.equals(c.get("element")))
                .mapToDouble(CoverageHandlerTest::totalLines).sum();
        // The class entries' line totals must add up to the file entry's total, so both classes
        // put into the map must be counted under one file.
        assertEquals(classLines, fileLines);
    }

    private static double totalLines(Map<?, ?> coverage) {
        // Gson reads JSON numbers into a plain Map as Double, hence the cast.
        return (Double) ((Map<?, ?>) coverage.get("lines")).get("total");
    }

    private static void put(String className) throws Exception {
        // The class name uses slashes and serves both as the map key and as the resource path of
        // the compiled class on the test classpath.
        CoverageTransformer.MAP_CLASS.put(className,
                Files.readAllBytes(Paths.get(CoverageHandlerTest.class.getResource("/" + className + ".class").toURI())));
    }
}
