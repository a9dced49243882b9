/*
 * Tests two release steps that rewrite dependency versions in a temporary pom.xml to the project
 * version, 4.2.0. Each test writes a fixed POM, injects a MavenProject and a log into the step by
 * reflection, and runs execute with a null context. It then compares the file on disk with the
 * expected text. The steps differ only in which trailing marker comment they act on, and a third
 * test checks rollback.
 */
package io.cydedor.t3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itemis.maven.plugins.cdi.CDIMojoProcessingStep;
import com.itemis.maven.plugins.cdi.logging.MavenLogWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateCommonVersionInSiteEnhancerTest {

    /**
     * Dependencies d, e and f share one line, so the marker must be found per dependency and not
     * per line; c and d carry no marker.
     */
    private static final String POM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
        + "  <modelVersion>4.0.0</modelVersion>\n"
        + "  <groupId>demo</groupId>\n"
        + "  <artifactId>demo</artifactId>\n"
        + "  <version>4.2.0</version>\n"
        + "  <dependencies>\n"
        + "    <dependency><groupId>demo</groupId><artifactId>a</artifactId><version>0.0.1</version><!-- unleash-update --></dependency>\n"
        + "    <dependency><groupId>demo</groupId><artifactId>b</artifactId><version>0.0.2</version><!-- unleash-update2 --></dependency>\n"
        + "    <dependency><groupId>demo</groupId><artifactId>c</artifactId><version>0.0.3</version></dependency>\n"
        + "    <dependency><artifactId>d</artifactId><version>0.0.4</version></dependency>"
        + "<dependency><artifactId>e</artifactId><version>0.0.5</version><!-- unleash-update --></dependency>"
        + "<dependency><artifactId>f</artifactId><version>0.0.6</version><!-- unleash-update --></dependency>\n"
        + "  </dependencies>\n"
        + "</project>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File pom;

    /** Writes the POM and sets the fields that unleash injects. */
    private <T extends CDIMojoProcessingStep> T step(T step) throws Exception {
        pom = folder.newFile("pom.xml");
        Files.write(pom.toPath(), POM.getBytes(StandardCharsets.UTF_8));
        MavenProject project = new MavenProject();
        project.setFile(pom);
        // This value, not the POM's own version element, is what the rewritten versions are
        // expected to become.
        project.setVersion("4.2.0");
        inject(step, "project", project);
        inject(step, "log", new MavenLogWrapper(new SystemStreamLog()));
        return step;
    }

    private static void inject(Object step, String name, Object value) throws Exception {
        // getDeclaredField looks only at the step's own runtime class, so both "project" and "log"
        // must be declared there and not inherited.
        Field field = step.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(step, value);
    }

    private String pom() throws Exception {
        return new String(Files.readAllBytes(pom.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void stepOneRewritesOnlyUnleashUpdateVersions() throws Exception {
        step(new UpdateCommonVersionInSiteEnhancer()).execute(null);

        // The regex picks versions 0.0.1, 0.0.5 and 0.0.6 (a, e, f). The expected text keeps b
        // (0.0.2, marked unleash-update2), c and d unchanged.
        assertEquals(POM.replaceAll("<version>0\\.0\\.[156]</version><!-- unleash-update -->",
            "<version>4.2.0</version><!-- unleash-update -->"), pom());
    }

    @Test
    public void stepTwoRewritesOnlyUnleashUpdate2Versions() throws Exception {
        step(new UpdateCommonVersionInSiteEnhancer2()).execute(null);

        assertEquals(POM.replace("<version>0.0.2</version><!-- unleash-update2 -->",
            "<version>4.2.0</version><!-- unleash-update2 -->"), pom());
    }

    @Test
    public void rollbackAfterExecuteGivesBackTheOriginalVersions() throws Exception {
        UpdateCommonVersionInSiteEnhancer step = step(new UpdateCommonVersionInSiteEnhancer());
        step.execute(null);
        step.rollback();

        // Only dependency a is checked after the rollback.
        assertTrue(pom().contains("<version>0.0.1</version><!-- unleash-update -->"));
    }
}
