// Stand-in for Create's Label widget: the text shown beside an input.
package com.simibubi.create.foundation.gui.widget;

public class Label {
}
