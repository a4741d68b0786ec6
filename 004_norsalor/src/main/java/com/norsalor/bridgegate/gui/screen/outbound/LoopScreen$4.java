package com.norsalor.bridgegate.gui.screen.outbound;

import com.google.common.cache.CacheLoader;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.swt.widgets.Composite;

/**
 * Our cache loader to load up the data for each input control based
 * on the drillable name.
 */
class LoopScreen$4PLACEHOLDER {
}
