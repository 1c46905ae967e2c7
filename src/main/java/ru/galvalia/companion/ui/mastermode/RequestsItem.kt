package ru.galvalia.companion.ui.mastermode

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.galvalia.companion.data.api.RequestDto

/** Карточка заявки с действиями одобрения, отклонения и установки цены. */
internal class RequestsItem(
    private val items: List<RequestDto>,
    private val vm: MasterModeViewModel
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        // busy is read from vm on each composition and handed to the card.
        val busy = vm.busy
        // Each action is bound to this request's id. The price value goes through unchanged.
        RequestCard(
            dto, busy,
            { vm.approve(dto.id) },
            { vm.reject(dto.id) },
            { price -> vm.setPrice(dto.id, price) }
        )
    }
}
