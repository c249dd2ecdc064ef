package com.ixdaria.cloudbacko;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a backed-up item is, for error messages
 */
@Getter
@AllArgsConstructor
public class ErrorDetail
{
	private final String type;
	private final String info;
}
