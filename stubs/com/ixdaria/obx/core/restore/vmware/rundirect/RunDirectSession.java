/* Stand-in for the maker's obx Run Direct session, which can't be had. */
package com.ixdaria.obx.core.restore.vmware.rundirect;

import com.ixdaria.afc.vmware.VCenterConnection;
import com.ixdaria.afc.vmware.attrib.VmEntityConfig;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.Getter;

/**
 * A VM that runs from its backed-up files
 */
@Getter
public class RunDirectSession
{
	private final String id = UUID.randomUUID().toString();
	private final VmEntityConfig vmInfo;
	/** The backed-up vmx that the VM runs from */
	private final File vmxFile;
	VirtualMachine vm;
	private String status = "RUNNING";
	Consumer<RunDirectSession> listener;

	RunDirectSession(VmEntityConfig vmInfo, File vmxFile)
	{
		this.vmInfo = vmInfo;
		this.vmxFile = vmxFile;
	}

	public boolean isValid()
	{
		return "RUNNING".equals(status);
	}

	/**
	 * Tells if the entity is this session's VM
	 */
	public boolean matches(VCenterConnection vCenter, ManagedEntity me)
	{
		return vm.getMOR().getVal().equals(me.getMOR().getVal());
	}

	void setStatus(String status)
	{
		this.status = status;
		if (listener != null)
		{
			listener.accept(this);
		}
	}
}
