/*
 * Sets every version element tagged with the comment marker unleash-update in the project's POM
 * file to the current project version, as one processing step of a Maven plugin run. execute keeps
 * a parsed copy of the POM in a field, then edits the file on disk with an Ant regular-expression
 * replace. rollback writes that copy back, so it relies on execute having run first.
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
  id = "updateCommonVersionInSiteEnhancer",
  description = "Update the t3-common dependency version in t3-site-enhancer plugin in t3 POM.")
public class UpdateCommonVersionInSiteEnhancer implements CDIMojoProcessingStep {
    
    @Inject
    private MavenProject project;
    
    @Inject
    private Logger log;
    
    private Document cachedPOM;
    
    public void execute(ExecutionContext context) throws MojoExecutionException, MojoFailureException {
        log.info("Update t3-common dependency version in t3-site-enhancer plugin.");
        
        // The POM is parsed before the replace so the snapshot holds the unedited content. This
        // call sits outside the try, so a parse failure is not wrapped in a MojoFailureException.
        cachedPOM = PomUtil.parsePOM(project).get();
        
        try {
            ReplaceRegExp replaceRegExp = new ReplaceRegExp();
            replaceRegExp.setFile(project.getFile());
            // "[^<]*" keeps each match inside one version element, so a line holding several
            // tagged versions has each of them rewritten and what stands between them kept.
            replaceRegExp.setMatch("<version>[^<]*</version><!-- unleash-update -->");
            // Example: with project version 1.2.0, <version>1.1.0-SNAPSHOT</version><!--
            // unleash-update --> becomes <version>1.2.0</version><!-- unleash-update -->, and the
            // kept marker lets a later run find the line again.
            replaceRegExp.setReplace("<version>" + project.getVersion() + "</version><!-- unleash-update -->");
            // Lines are matched one at a time, so an element and its marker must share a line to
            // be rewritten.
            replaceRegExp.setByLine(true);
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
            // Overwrites the POM file with the snapshot that execute kept, undoing the version
            // rewrite.
            PomUtil.writePOM(cachedPOM, project);
        } catch (Throwable t) {
            throw new MojoExecutionException("Could not remove rollback of t3-common dependency version in t3-site-enhancer plugin.", t);
        }
    }
    
}
