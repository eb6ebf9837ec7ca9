/*
 * Shows an image inside a cheat-sheet item. The framework hands the element's attribute to
 * handleAttribute, and createControl later turns that value into a bordered label. Images are
 * cached in the plugin's shared ImageRegistry under that value, so each file is loaded from the
 * bundle only once, and the registry rather than this element holds the Image.
 */
package com.syvilia.bridges.ea.examples.doc;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.cheatsheets.AbstractItemExtensionElement;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class CheatSheetImageExtension extends AbstractItemExtensionElement
{
	private String attributeValue;
	
	public CheatSheetImageExtension(String configurationElementName)
	{
		super(configurationElementName);
	}
	
	@Override
	public void handleAttribute(String attribute)
	{
		attributeValue = attribute;
	}

	@Override
	public void dispose()
	{
		// nothing to do
	}

	@Override
	public void createControl( Composite parent )
	{
		// With no attribute, or an image that cannot be loaded, no control is added and the item
		// shows nothing.
		if(attributeValue != null)
		{
			Image image = loadImage(attributeValue);
			if(image != null)
			{
				Label label = new Label(parent, SWT.BORDER);
				label.setImage(image);
			}
		}
	}

	/**
	 * Returns the registry's cached image, or on a miss loads it from the bundle's images folder.
	 * Returns null when the file is absent or loading throws. In that case the registry entry is
	 * removed so a later call can retry, and the error is logged.
	 */
	private Image loadImage (String filePath)
	{
		AbstractUIPlugin plugin = EABridgeExampleDocActivator.getDefault();
		ImageRegistry imageReg = plugin.getImageRegistry();
		
		Image image = imageReg.get(filePath);
		if (image != null)
			return image;
		
		
		URL url = FileLocator.find(plugin.getBundle(), new Path(CheatSheetConstants.IMAGE_PATH + filePath), null);
		if (url != null)
		{
			try{
				ImageDescriptor imageDesc = ImageDescriptor.createFromURL(url);
				imageReg.put(filePath, imageDesc);
				return imageReg.get(filePath);
			}catch(Exception e) {
				imageReg.remove(filePath);
				String msg = "Failed to load image: " + filePath;
				plugin.getLog().log(new Status(IStatus.ERROR, CheatSheetConstants.PLUGIN_ID, msg, e));
			}
		}
		return null;
	}
}
