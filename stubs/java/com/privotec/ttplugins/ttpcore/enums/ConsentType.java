/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentType { UNKNOWN, NE, PA, UA }
