// Stand-in for the treasury base library's bill edit plug-in base: the platform's bill plug-in, nothing added.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * The platform's bill plug-in with no extra behaviour the module relies on.
 */
public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
