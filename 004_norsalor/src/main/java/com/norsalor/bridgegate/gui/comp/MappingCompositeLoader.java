/*
 * Builds, for each mapping source type, the child composite that edits that kind of mapping, and
 * wires it so its edits reach the owning composite. As a Guava CacheLoader, its load method is
 * called by the loading cache only when a source type has no entry yet. The cache therefore reuses
 * one composite per type until the entry is dropped. Each new child is seeded from the owner's
 * lastData, narrowed to the type's own mapping class, so a previous choice of that kind shows
 * again.
 */
package com.norsalor.bridgegate.gui.comp;

import com.google.common.cache.CacheLoader;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.UpdateListener;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.SourceMappingComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.UnknownDataSource;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.UnmappedDataComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.system.SystemDataSourceComposite;

import javax.annotation.Nonnull;

class MappingCompositeLoader extends CacheLoader<MappingData.SourceType, SourceMappingComposite<? extends MappingData>>
{
    /**
     * Supplies the parent passed to every child (owner.self), the last saved mapping data, and the
     * publish target for updates.
     */
    final OutboundConditionFilterDialog.Mapping1DataSourceComposite owner;

    MappingCompositeLoader( final OutboundConditionFilterDialog.Mapping1DataSourceComposite owner )
    {
        this.owner = owner;
    }

    @Override
    public SourceMappingComposite<? extends MappingData> load( @Nonnull final MappingData.SourceType sourceType )
        throws Exception
    {
        // Declared final without a value so that each switch branch must assign it exactly once
        // before the listener is added.
        final SourceMappingComposite<? extends MappingData> childComposite;
        switch ( sourceType )
        {
            case INBOUND_DATA:
                childComposite = new OutboundConditionFilterDialog.InboundRecordComposite( owner.self,
                    owner.lastData.flatMap( Functions.to( InboundMappingData.class ) ) );
                break;
            case UNMAPPED:
                childComposite = new UnmappedDataComposite( owner.self );
                break;
            case SYSTEM_DATA:
                childComposite = new SystemDataSourceComposite<>( owner.self,
                    owner.lastData.flatMap( Functions.to( SystemMappingData.class ) ) );
                break;
            // Any source type without a dedicated branch gets a placeholder composite that shows
            // the enum's toString text.
            default:
                childComposite = new UnknownDataSource<>( owner.self, sourceType.toString() );
                break;
        }
        // forward every change of the child composite to the owner
        childComposite.addUpdateListener( new UpdateListener<Option<MappingData>>()
        {
            @Override
            public void valueChanged( final Option<MappingData> oldValue, final Option<MappingData> newValue )
            {
                // Only the new value is forwarded; the old value is ignored, so the owner sees
                // just the latest selection.
                owner.publish( newValue );
            }
        } );
        return childComposite;
    }
}
