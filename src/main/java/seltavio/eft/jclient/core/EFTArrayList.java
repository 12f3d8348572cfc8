package seltavio.eft.jclient.core;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list whose text joins the items with "][", so that serialize gives "[OK][item][item]".
 */
public class EFTArrayList extends ArrayList 
{
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		Iterator it = iterator();
		while (it.hasNext())
		{
			ret.append(it.next());
			if (it.hasNext())
				ret.append("][");
		}
		return ret.toString();
	}
}
