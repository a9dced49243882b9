/*
 * Sets every version element tagged with the comment marker unleash-update2 in the project's POM
 * file to the current project version, as one processing step of a Maven plugin run. execute keeps
 * a parsed copy of the POM in a field before editing the file on disk with an Ant
 * regular-expression replace. rollback writes that copy back, so it relies on execute having run
 * first.
 */
package io.cydedor.t3;

import com.itemis.maven.plugins.cdi.CDIMojoProcessingStep;
import com.itemis.maven.plugins.cdi.ExecutionContext;
import com.itemis.maven.plugins.cdi.annotations.ProcessingStep;
import com.itemis.maven.plugins.cdi.annotations.RollbackOnError;
import com.itemis.maven.plugins.cdi.logging.Logger;
import com.itemis.maven.plugins.unleash.util.PomUtil;

import javax.inject.Inject;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.apache.tools.ant.taskdefs.optional.ReplaceRegExp;
import org.w3c.dom.Document;

@ProcessingStep(
  id = "updateCommonVersionInSiteEnhancer2",
  description = "Update the t3-common dependency version in t3-site-enhancer plugin in t3 POM.")
public class UpdateCommonVersionInSiteEnhancer2 implements CDIMojoProcessingStep {
    
    @Inject
    private MavenProject project;
    
    @Inject
    private Logger log;
    
    /**
     * Holds the unedited POM snapshot and stays null until execute has parsed the file.
     */
    private Document cachedPOM;
    
    public void execute(ExecutionContext context) throws MojoExecutionException, MojoFailureException {
        log.info("Update t3-common dependency version in t3-site-enhancer plugin.");
        
        cachedPOM = PomUtil.parsePOM(project).get();
        
        try {
            ReplaceRegExp replaceRegExp = new ReplaceRegExp();
            replaceRegExp.setFile(project.getFile());
            // The marker must match exactly, so a line ending in <!-- unleash-update --> is left
            // alone, because the pattern needs update2 right before the closing " -->".
            replaceRegExp.setMatch("<version>[^<]*</version><!-- unleash-update2 -->");
            replaceRegExp.setReplace("<version>" + project.getVersion() + "</version><!-- unleash-update2 -->");
            replaceRegExp.setByLine(true);
            // With "g", every tagged element on a line is replaced, not only the first. Matching
            // is per line, so an element and its marker must sit on one line.
            replaceRegExp.setFlags("g");
            replaceRegExp.setEncoding("UTF-8");
            replaceRegExp.execute();
        } catch (Throwable t) {
            throw new MojoFailureException("Could not update t3-common dependency version in t3-site-enhancer plugin.", t);
        }
    }

    @RollbackOnError
    public void rollback() throws MojoExecutionException {
        log.info("Rollback of t3-common dependency version in t3-site-enhancer plugin.");
        
        try {
            // Restores the file from the snapshot that execute kept, undoing the rewrite.
            PomUtil.writePOM(cachedPOM, project);
        } catch (Throwable t) {
            throw new MojoExecutionException("Could not remove rollback of t3-common dependency version in t3-site-enhancer plugin.", t);
        }
    }
    
}
