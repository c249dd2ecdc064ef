/* Stand-in for the maker's afc entity config, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VCenterConnection;
import com.ixdaria.afc.vmware.VCenterException;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.ArrayList;

import lombok.Getter;

/**
 * The backed-up config of an inventory entity: a folder, datacenter, resource pool and so on
 */
@Getter
public class ManagedEntityConfig
{
	protected final String type;
	protected String id;
	protected String name;
	protected String path;
	protected VCenterConnection connection;
	protected boolean creatable = true;
	protected boolean removable = false;
	/** Inventory paths that must stand once this entity is restored */
	protected final ArrayList<String> references = new ArrayList<String>();

	public ManagedEntityConfig(String type, String id, String name, String path)
	{
		this.type = type;
		this.id = id;
		this.name = name;
		this.path = path;
	}

	public void setConnection(VCenterConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Checks that the name and path are set and that the path ends with the name
	 */
	public void validate() throws VCenterException
	{
		if (name == null || path == null || !path.endsWith("/" + name))
		{
			throw new VCenterException("Invalid name or path: " + name + ", " + path);
		}
	}

	public ManagedEntity getEntity()
	{
		return connection.findEntity(path);
	}

	public ManagedEntity getExistingEntity()
	{
		ManagedEntity me = getEntity();
		return me != null && type.equals(me.getMOR().getType()) ? me : null;
	}

	public boolean matches(ManagedEntity me)
	{
		return id != null && id.equals(connection.getConfigId(me));
	}

	public void create() throws Exception
	{
		connection.addEntity(path, type);
	}

	public void remove() throws Exception
	{
		connection.removeEntity(path);
	}

	public void resolveReferences() throws VCenterException
	{
		for (String reference : references)
		{
			if (connection.findEntity(reference) == null)
			{
				throw new VCenterException("Reference not found: " + reference);
			}
		}
	}

	public void update(ManagedEntity me, boolean overwrite)
	{
		connection.setConfigId(me, id);
	}

	public void complete(boolean overwrite)
	{
		connection.setConfigId(getEntity(), id);
	}
}
