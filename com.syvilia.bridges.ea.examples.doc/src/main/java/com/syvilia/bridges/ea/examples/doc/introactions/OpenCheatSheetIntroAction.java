/*
 * Handles an intro page link that opens a cheat sheet: run closes the welcome intro if one is
 * showing, reads the cheat sheet id from the link's "csId" parameter and passes it to
 * openCheatSheet.
 */
package com.syvilia.bridges.ea.examples.doc.introactions;

import java.util.Properties;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.OpenCheatSheetAction;
import org.eclipse.ui.intro.IIntroPart;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class OpenCheatSheetIntroAction implements IIntroAction {

	@Override
	public void run(IIntroSite site, Properties params) {
		IIntroPart introPart = PlatformUI.getWorkbench().getIntroManager().getIntro();
		if (introPart != null) {
			PlatformUI.getWorkbench().getIntroManager().closeIntro(introPart);
		}
		
		String csId = params.getProperty("csId");
		openCheatSheet(csId);
	}
	
	private void openCheatSheet(String id) {
        OpenCheatSheetAction openValidationCS = new OpenCheatSheetAction(id);
        openValidationCS.run();
        // Whatever part is active once the cheat sheet opens is set back to restored state, so it
        // is neither maximized nor minimized.
        IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        activePage.setPartState(activePage.getActivePartReference(), IWorkbenchPage.STATE_RESTORED);
    }

}
