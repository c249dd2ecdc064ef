package com.ixdaria.cloudbacko;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Which Run Direct session to stop
 */
@Getter
@AllArgsConstructor
public class StopOption
{
	private final String sessionId;
}
